// Stand-in for the JPush SDK's JPushLocalNotification (push service, not available here):
// a local notification to schedule with JPushInterface.addLocalNotification.
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {
	private long mBuilderId;
	private long mNotificationId;
	private String mTitle;
	private String mContent;
	private Date mBroadcastTime;

	public void setBuilderId(long builderId) {
		mBuilderId = builderId;
	}

	public void setNotificationId(long notificationId) {
		mNotificationId = notificationId;
	}

	public long getNotificationId() {
		return mNotificationId;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setBroadcastTime(Date broadcastTime) {
		mBroadcastTime = broadcastTime;
	}

	@Override
	public String toString() {
		return "JPushLocalNotification{id=" + mNotificationId + ", builder=" + mBuilderId + ", title=" + mTitle
				+ ", content=" + mContent + ", at=" + mBroadcastTime + "}";
	}
}
