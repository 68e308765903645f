// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.base.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link CheckableItem} of a Parcelable value that is Parcelable itself.
 */
public class CheckableParcelable<T extends Parcelable> extends CheckableItem<T> implements Parcelable {
    public CheckableParcelable() {
    }

    public CheckableParcelable(T data) {
        super(data);
    }

    public CheckableParcelable(T data, boolean checked) {
        super(data, checked);
    }

    @SuppressWarnings("unchecked")
    protected CheckableParcelable(Parcel in) {
        data = (T) in.readParcelable(CheckableParcelable.class.getClassLoader());
        checked = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(data, flags);
        dest.writeByte((byte) (checked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CheckableParcelable<?>> CREATOR = new Creator<CheckableParcelable<?>>() {
        @Override
        public CheckableParcelable<?> createFromParcel(Parcel in) {
            return new CheckableParcelable<>(in);
        }

        @Override
        public CheckableParcelable<?>[] newArray(int size) {
            return new CheckableParcelable<?>[size];
        }
    };
}
