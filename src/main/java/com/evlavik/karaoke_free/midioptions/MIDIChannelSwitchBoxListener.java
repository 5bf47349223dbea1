/*
 * Binds one MIDI channel's switch box to the channel panel: each click is first handled by the
 * base switch listener, then reported to the panel with the channel number this box was built for.
 */
package com.evlavik.karaoke_free.midioptions;

import android.view.View;

import com.evlavik.karaoke_free.listener.SwitchBoxListener;

public class MIDIChannelSwitchBoxListener extends SwitchBoxListener {
	private byte instrumentToSwitch;
	private ChannelsSwitcherPanel swticherMngr;
	
	public MIDIChannelSwitchBoxListener(final View sbl, final boolean state1active, final byte currChannel, final ChannelsSwitcherPanel mngr) {
		super(sbl, state1active);
		instrumentToSwitch = currChannel;
		swticherMngr = mngr;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		swticherMngr.adviceInstrumentSwitched(instrumentToSwitch);
	}
}
