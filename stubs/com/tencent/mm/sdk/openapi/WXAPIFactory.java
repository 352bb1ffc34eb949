// Stand-in for the WeChat SDK's API factory: its IWXAPI hands a shared page to Android's own share chooser (ACTION_SEND, text/plain) instead of WeChat.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
	/**
	 * appId and check are ignored here, while the WeChat SDK uses them to register the app and to
	 * check signatures.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean check) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				WXMediaMessage m = req.message;
				String url = m.mediaObject == null ? "" : m.mediaObject.webpageUrl;
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, m.title);
				send.putExtra(Intent.EXTRA_TEXT, m.description + " " + url);
				Intent chooser = Intent.createChooser(send, m.title);
				if (!(context instanceof Activity)) {
					chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(chooser);
				return true;
			}
		};
	}
}
