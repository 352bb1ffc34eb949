// Stand-in for the WeChat SDK's send-message request holder (SendMessageToWX.Req).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		public WXMediaMessage message;
	}
}
