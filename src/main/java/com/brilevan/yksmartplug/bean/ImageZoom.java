/*
 * Carries one image's description between Android components as a Parcelable: a network URL and a
 * local path, title and content text, and int flags for local-or-network, GIF and compression.
 * writeToParcel and the Parcel constructor move the URLs, the texts and the local and GIF flags in
 * one fixed order, and CREATOR uses that order to rebuild the object.
 */
package com.brilevan.yksmartplug.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageZoom implements Parcelable {
    //本地图片0;网络图片1
    public static final int LOCAL_IMAGE = 0;
    public static final int NET_IMAGE = 1;

    //Gif图片1 非gif图片0
    public static final int GIF_YES = 1;
    public static final int GIF_NO = 0;

    //图片压缩0不压缩1压缩
    public static final int COMPRESS_NO = 0;
    public static final int COMPRESS_YES = 1;


    private String netImageUrl;
    private String localImageUrl;
    private String title = "";
    private String content = "";
    /**
     * These defaults apply to objects made with the no-argument constructor.
     */
    private int isLocal = LOCAL_IMAGE;//默认为本地图片
    private int isGif = GIF_NO;//默认为非GIF图片
    private int isCompress = COMPRESS_YES;//默认压缩图片


    /**
     * Reads in exactly the order writeToParcel writes: two URL strings, title, content, then
     * isLocal and isGif. Changing one side alone would shift every later value.
     */
    public ImageZoom(Parcel source) {
        netImageUrl = source.readString();
        localImageUrl = source.readString();
        title = source.readString();
        content = source.readString();
        isLocal = source.readInt();
        isGif = source.readInt();
    }

    /**
     * CREATOR is the static field Android looks up by name to unparcel this class.
     */
    public static final Creator<ImageZoom> CREATOR = new Creator<ImageZoom>() {
        @Override
        public ImageZoom createFromParcel(Parcel source) {
            return new ImageZoom(source);
        }

        @Override
        public ImageZoom[] newArray(int size) {
            return new ImageZoom[size];
        }
    };


    /**
     * Title and content start empty, both URLs start null, and the flags keep their field
     * defaults.
     */
    public ImageZoom() {

    }

    public int getIsGif() {
        return isGif;
    }

    public void setIsGif(int isGif) {
        this.isGif = isGif;
    }

    public int getIsCompress() {
        return isCompress;
    }

    public void setIsCompress(int isCompress) {
        this.isCompress = isCompress;
    }

    public String getLocalImageUrl() {
        return localImageUrl;
    }

    public void setLocalImageUrl(String localImageUrl) {
        this.localImageUrl = localImageUrl;
    }

    public int getIsLocal() {
        return isLocal;
    }

    public void setIsLocal(int isLocal) {
        this.isLocal = isLocal;
    }

    public String getNetImageUrl() {
        return netImageUrl;
    }

    public void setNetImageUrl(String netImageUrl) {
        this.netImageUrl = netImageUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of the strings may be null, since Parcel.writeString accepts null and readString
        // returns it.
        dest.writeString(netImageUrl);
        dest.writeString(localImageUrl);
        dest.writeString(title);
        dest.writeString(content);
        dest.writeInt(isLocal);
        dest.writeInt(isGif);

    }
}
