// Stand-in for the JPush SDK's TagAliasCallback (push service, not available here):
// answered by JPushInterface.setAlias/setTags; code 0 means success.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
