/*
 * Item (prop) record that moves between Android components as a Parcelable. The private Parcel
 * constructor and writeToParcel handle the same fourteen fields in the same order, with ints and
 * strings interleaved, and CREATOR rebuilds instances from that stream. Only num and source have
 * setters.
 */
package cn.qualelor.cartoon.qcbean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 道具
 */
public class PropsInfo implements Parcelable {

    private int id;
    private int goods_id;
    private String goods_name;
    private String description;
    private String pic_url;
    private int num;
    private int count;
    private int attr;
    private int source;
    private int consume_type;
    private int consume_value;
    private String notes;
    private String createtime;
    private String end_time;

    public int getId() {
        return id;
    }

    public int getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getDescription() {
        return description;
    }

    public String getPic_url() {
        return pic_url;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getCount() {
        return count;
    }

    public int getAttr() {
        return attr;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getConsume_type() {
        return consume_type;
    }

    public int getConsume_value() {
        return consume_value;
    }

    public String getNotes() {
        return notes;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getEnd_time() {
        return end_time;
    }

    /**
     * Public no-argument constructor for building instances other than from a Parcel.
     */
    public PropsInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel carries no field
     * names, so any reordering, added field or type change must be made in both places or values
     * shift into the wrong fields.
     */
    private PropsInfo(Parcel in) {
        id = in.readInt();
        goods_id = in.readInt();
        goods_name = in.readString();
        description = in.readString();
        pic_url = in.readString();
        num = in.readInt();
        count = in.readInt();
        attr = in.readInt();
        source = in.readInt();
        consume_type = in.readInt();
        consume_value = in.readInt();
        notes = in.readString();
        createtime = in.readString();
        end_time = in.readString();
    }

    /**
     * flags is ignored and every field is written unconditionally; strings may be null, since
     * writeString and readString carry nulls.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(goods_id);
        dest.writeString(goods_name);
        dest.writeString(description);
        dest.writeString(pic_url);
        dest.writeInt(num);
        dest.writeInt(count);
        dest.writeInt(attr);
        dest.writeInt(source);
        dest.writeInt(consume_type);
        dest.writeInt(consume_value);
        dest.writeString(notes);
        dest.writeString(createtime);
        dest.writeString(end_time);
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static CREATOR field by name to unmarshal PropsInfo, so it must stay
     * public static final.
     */
    public static final Creator<PropsInfo> CREATOR = new Creator<PropsInfo>() {
        @Override
        public PropsInfo createFromParcel(Parcel in) {
            return new PropsInfo(in);
        }

        // Only allocates the typed array; its entries start out null.
        @Override
        public PropsInfo[] newArray(int size) {
            return new PropsInfo[size];
        }
    };
}
