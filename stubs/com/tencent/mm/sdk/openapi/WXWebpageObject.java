// Stand-in for the WeChat SDK's web-page share object: the link being shared.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
	public String webpageUrl;
}
