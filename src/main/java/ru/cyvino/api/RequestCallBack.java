/*
 * Callback that receives the wrapped result of an API request.
 */
package ru.cyvino.api;

import ru.cyvino.api.response.AndroidApiVolleyResponse;

public interface RequestCallBack {
	void onApiRequestResult(AndroidApiVolleyResponse result);
}
