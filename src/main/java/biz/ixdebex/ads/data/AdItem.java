/*
 * Holds one ad's data (return code and message, ids, text, URLs, reward and skip settings) in
 * public fields and flattens it to and from an Android Parcel so it can pass between components.
 * The Parcel constructor and writeToParcel must handle the same fields in the same order with
 * matching int or string calls, because a Parcel stores no field names. A new field must be added
 * at the same position in both lists.
 */
package biz.ixdebex.ads.data;

import android.os.Parcel;
import android.os.Parcelable;

public class AdItem implements Parcelable {

    /**
     * The Parcelable machinery uses this raw Creator: createFromParcel delegates to the Parcel
     * constructor, and newArray returns an AdItem array of the requested size filled with nulls.
     */
    public static final Creator CREATOR = new Creator() {

        public final Object createFromParcel(Parcel in) {
            return new AdItem(in);
        }

        public final Object[] newArray(int size) {
            return new AdItem[size];
        }
    };


    public int retCode;
    public String retMsg;
    public String serial;
    public int affiliateId;
    public int offerId;
    public String adPackageName;
    public String adType;
    public String title;
    public String desc;
    public String videoUrl;
    public String landingUrl;
    public String rewardType;
    public int skipTime;
    public String adProvider;
    public String outTracking;
    public String landingType;
    public String smallContentUrl;
    public String imgUrl;

    /**
     * Every int starts at 0 and every string at null; callers fill the public fields directly.
     */
    public AdItem() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: ints for retCode, affiliateId, offerId and
     * skipTime, strings for the rest. One mismatch shifts every later field.
     */
    public AdItem(Parcel in) {
        this.retCode = in.readInt();
        this.retMsg = in.readString();
        this.serial = in.readString();
        this.affiliateId = in.readInt();
        this.offerId = in.readInt();
        this.adPackageName = in.readString();
        this.adType = in.readString();
        this.title = in.readString();
        this.desc = in.readString();
        this.videoUrl = in.readString();
        this.landingUrl = in.readString();
        this.rewardType = in.readString();
        this.skipTime = in.readInt();
        this.adProvider = in.readString();
        this.outTracking = in.readString();
        this.landingType = in.readString();
        this.smallContentUrl = in.readString();
        this.imgUrl = in.readString();
    }

    /**
     * 0 declares that the contents hold no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * flags is unused. A null string is written as null and reads back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.retCode);
        dest.writeString(this.retMsg);
        dest.writeString(this.serial);
        dest.writeInt(this.affiliateId);
        dest.writeInt(this.offerId);
        dest.writeString(this.adPackageName);
        dest.writeString(this.adType);
        dest.writeString(this.title);
        dest.writeString(this.desc);
        dest.writeString(this.videoUrl);
        dest.writeString(this.landingUrl);
        dest.writeString(this.rewardType);
        dest.writeInt(this.skipTime);
        dest.writeString(this.adProvider);
        dest.writeString(this.outTracking);
        dest.writeString(this.landingType);
        dest.writeString(this.smallContentUrl);
        dest.writeString(this.imgUrl);
    }
}
