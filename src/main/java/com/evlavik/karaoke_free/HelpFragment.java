/*
 * Builds the help panel: it inflates the layout, fills the content label from an HTML string
 * resource, and turns two labels into anchor links around resource captions, each made tappable
 * with LinkMovementMethod.
 */
package com.evlavik.karaoke_free;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HelpFragment extends Fragment
{    
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
      super.onCreate(savedInstanceState);
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
    View view = inflater.inflate(R.layout.help_panel, container, false);
    
    TextView helpView = ((TextView) view.findViewById(R.id.helpPanel_ContentLbl));
    // Html.fromHtml turns the resource markup into styled spans, and LinkMovementMethod lets those
    // link spans respond to taps.
    helpView.setText(Html.fromHtml(getString(R.string.helpPanel_Content)));
    helpView.setMovementMethod(LinkMovementMethod.getInstance());
    
    TextView fblink = ((TextView) view.findViewById(R.id.helpPanel_FacebookLink));
    // The link target is fixed in code; only the caption comes from resources, and it is placed
    // inside the anchor as is.
    fblink.setText(Html.fromHtml("<a href=\"http://www.facebook.com/ExamplePage\" >" + getString(R.string.helpPanel_FacebookLinkLbl) + "</a>"));
    fblink.setMovementMethod(LinkMovementMethod.getInstance());

    TextView gplink = ((TextView) view.findViewById(R.id.helpPanel_GooglePlusLink));
    gplink.setText(Html.fromHtml("<a href=\"https://plus.google.com/u/0/000000000000000000000/posts\" >" + getString(R.string.helpPanel_GooglePlusLinkLbl) + "</a>"));
    gplink.setMovementMethod(LinkMovementMethod.getInstance());


    return view;
  }
}
