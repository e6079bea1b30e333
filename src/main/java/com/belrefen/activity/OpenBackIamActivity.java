/*
 * Displays one stored in-app message, chosen by the message id in the launching intent, then logs
 * that it was shown and records the view. The message comes from MessageManager. Display type 1
 * loads a URL into a WebView. Any other type builds a vertical layout with the title and text,
 * rendered against the user's attributes as template data, the downloaded image if there is one,
 * and a close button that logs its click and finishes.
 */
package com.belrefen.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.belrefen.manager.AppComponents;
import com.belrefen.manager.MessageManager;
import com.belrefen.model.AppMessage;
import com.belrefen.util.TemplateUtils;

import java.io.File;

/**
 * Shows an in-app message: a web page for display type 1, otherwise its title, text and
 * downloaded image with a close button.
 */
public class OpenBackIamActivity extends Activity {

    /**
     * Kept in a field so the close button's listener logs against the same message that onCreate
     * loaded.
     */
    private AppMessage message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Builds the managers in case this activity is the first thing run in the process; when
        // they already exist the call does nothing.
        AppComponents.initialize(getApplicationContext());
        MessageManager messageManager = AppComponents.getCampaignManager();
        // A missing extra gives 0, which is looked up like any id; when no message comes back the
        // activity closes without showing or logging anything.
        long messageId = getIntent().getLongExtra("com.belrefen.extra.MESSAGE_ID_EXTRA", 0L);
        message = messageManager.getMessage(messageId);
        if (message == null) {
            finish();
            return;
        }
        // The intent's tracking id replaces the stored one, so the display and click logs below
        // carry it; a missing extra sets it to null.
        message.TrackingId = getIntent().getStringExtra("com.belrefen.extra.MESSAGE_TRACKING_EXTRA");

        if (getIntent().getIntExtra("com.belrefen.extra.MESSAGE_TYPE_EXTRA", 0) == 1) {
            WebView webView = new WebView(this);
            // The push URL wins; the interactive display URL is used only when the push URL is
            // empty.
            webView.loadUrl(message.MsgPushUrl.isEmpty() ? message.MsgInteractiveDisplayUrl : message.MsgPushUrl);
            setContentView(webView);
        } else {
            JsonObject data = AppComponents.getInstance().getTemplateData();
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);

            TextView title = new TextView(this);
            title.setText(TemplateUtils.render(message.MsgInteractiveDisplayTitle, data).trim());
            layout.addView(title);

            TextView text = new TextView(this);
            text.setText(TemplateUtils.render(message.MsgInteractiveDisplayMessage, data).trim());
            layout.addView(text);

            // The image is optional: without an idm asset only the title, text and button are
            // shown.
            File image = messageManager.getAssetFile(messageId, "idm");
            if (image != null) {
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(BitmapFactory.decodeFile(image.getAbsolutePath()));
                layout.addView(imageView);
            }

            Button close = new Button(this);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppComponents.getPollLogsManager().logMessage(message, "IDM_EXIT_BUTTON_CLICKED", 10);
                    finish();
                }
            });
            layout.addView(close);
            setContentView(layout);
        }

        // Runs for both display types, after the content is set, so a message that closed early
        // for a missing id is never logged as displayed.
        AppComponents.getPollLogsManager().logMessage(message, "IDM_DISPLAYED", 10);
        messageManager.recordView(messageId);
    }
}
