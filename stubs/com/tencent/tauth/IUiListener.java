// Stand-in for the QQ sign-in SDK's answer callback: the sign-in and user-info calls report here.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onCancel();

	void onError(UiError error);
}
