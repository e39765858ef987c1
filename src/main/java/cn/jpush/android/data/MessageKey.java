/*
 * A value key over the message id and package, both nullable. equals and hashCode agree, so it
 * works as a map or set key.
 */
package cn.jpush.android.data;

/** Identifies a received message, so that the same message coming twice is handled once. */
public final class MessageKey {
	private final String messageId;
	private final String appPackage;

	public MessageKey(String messageId, String appPackage) {
		this.messageId = messageId;
		this.appPackage = appPackage;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MessageKey)) {
			return false;
		}
		MessageKey key = (MessageKey) other;
		return equal(messageId, key.messageId) && equal(appPackage, key.appPackage);
	}

	@Override
	public int hashCode() {
		// Null parts hash as 0. For example, two keys with a null id and the same package get
		// equal hashes and compare equal.
		return (messageId == null ? 0 : messageId.hashCode()) * 31 + (appPackage == null ? 0 : appPackage.hashCode());
	}

	@Override
	public String toString() {
		return appPackage + "/" + messageId;
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
