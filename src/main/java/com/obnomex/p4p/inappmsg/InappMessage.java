/*
 * Holds one in-app message and moves it through a Parcel or a DataOutput/DataInput stream, using
 * the same field order in both: id, text, format, type, confirmed, synced. When the message has
 * JSON data, the JSON text is written in place of the plain text. Both readers parse it back and
 * take the display text from its "msg" key. The same JSON object supplies the resend options and
 * any keys read by getOption. Message files live in a folder named by the id under
 * InappMessageManager's message directory.
 */
package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class InappMessage implements Parcelable {

	
	private int messageId;
	/**
	 * Null when the stored text was not JSON; whether it is null decides if the JSON or the plain
	 * text is serialized.
	 */
	private JSONObject jsonData;
	private String messageText;
	private String format;
	private String type;
	private boolean confirmed;
	private boolean synced;
	/**
	 * Cached index.html location, built on the first getUrl call and never serialized.
	 */
	private File file;


	@Override
	public String toString() {
		return "InappMessage [mId=" + messageId + ", mMessgeText="
				+ messageText + ", mFormat=" + format + ", mType=" + type
				+ ", mConfirmed=" + confirmed + ", mSync=" + synced + "]";
	}

	InappMessage(int messageId, String messgeText, String format,
			String type, JSONObject jsonData) {
		this.messageId = messageId;
		this.messageText = messgeText;
		this.format = format;
		this.type = type;
		this.confirmed = false;
		this.synced = false;
		this.jsonData = jsonData;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them. If the text parses as JSON but
	 * has no "msg" key, jsonData is kept and messageText stays the raw JSON string.
	 */
	InappMessage(Parcel in) {
		messageId = in.readInt();
		messageText = in.readString();
		try {
			jsonData = new JSONObject(messageText);
			messageText = jsonData.getString("msg");
		} catch (Throwable t) {
			// is not json
		}
		format = in.readString();
		type = in.readString();
		confirmed = in.readByte() == 1;
		synced = in.readByte() == 1;
	}

	/**
	 * Stream counterpart of the Parcel constructor; it must read in the order writeToStream
	 * writes.
	 */
	InappMessage(DataInput in) throws IOException {
		messageId = in.readInt();
		messageText = in.readUTF();
		try {
			jsonData = new JSONObject(messageText);
			messageText = jsonData.getString("msg");
		} catch (Throwable t) {
			// is not json
		}
		format = in.readUTF();
		type = in.readUTF();
		confirmed = in.readBoolean();
		synced = in.readBoolean();
	}
	
	void writeToStream(DataOutput out) throws IOException 
	{
		out.writeInt(messageId);
		out.writeUTF(jsonData != null ? jsonData.toString() : messageText);
		out.writeUTF(format);
		out.writeUTF(type);
		out.writeBoolean(confirmed);
		out.writeBoolean(synced);
	}


	public File getDirectory() {
		return new File(InappMessageManager.getInstance().getMessageDir().getAbsolutePath() + "/" + messageId + "/");
	}

	/**
	 * Equality and hashCode use only messageId, so two messages with the same id but different
	 * text are equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InappMessage other = (InappMessage) obj;
		if (this.messageId != other.messageId)
			return false;
		
		return true;
	}

	public Integer getId() {
		return messageId;
	}

	public String getText() {
		return messageText;
	}

	public String getType() {
		return type;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public boolean isSynced() {
		return synced;
	}

	public String getUrl()
	{
		if (file == null)
		{
			file = new File(InappMessageManager.getInstance().getMessageDir().getAbsolutePath() + "/" + messageId + "/index.html"); 
		}
		if (file.exists()) return "file://" + file.getAbsolutePath();
		else
		{
			if (type.equals("HTML")) new HtmlContentLoader(this).start();
			return null;
		}
	}

	void setConfirmed(boolean c) {
		this.confirmed = c;
	}

	void setSynced(boolean s) {
		this.synced = s;
	}

	void setType(String t) {
		this.type = t;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For id 5 this gives 31 * 1 + 5 = 36.
		result = prime * result + messageId;
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(messageId);
		dest.writeString(jsonData != null ? jsonData.toString() : messageText);
		dest.writeString(format);
		dest.writeString(type);
		dest.writeByte((byte) (confirmed ? 1 : 0));
		dest.writeByte((byte) (synced ? 1 : 0));

	}

	public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator() {

		public InappMessage createFromParcel(Parcel in) {
			return new InappMessage(in);
		}

		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};

	public int getResendAfterHours() {
		if (jsonData == null)
			return -1;
		// Gives -1 both when there is no JSON and when the key is absent.
		return jsonData.optInt("resendAfterHours", -1);
	}

	public boolean shouldResend() {
		if (jsonData == null)
			return false;
		return jsonData.optBoolean("resend", false);
	}

	public String getOption(String key, String defValue) {
		if (jsonData == null)
			return defValue;
		return jsonData.optString(key, defValue);
	}

	/**
	 * Without jsonData the put throws and the exception is swallowed, so the call changes nothing.
	 */
	public void setResend(boolean resend) {
		try {
			jsonData.put("resend", resend);
		} catch (Throwable t) {
		}
	}

}
