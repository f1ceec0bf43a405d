/*
 * A block that carries a list of items of any type, plus a scroll position and offset. After the
 * base config, these are parcelled in the order content, position, offset.
 */
package ru.pelraro.my.remote.model.block;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class ListInfoBlock<T> extends Block {

    private List<T> content;
    private int mScrollPosition;
    private int mScrollOffset;

    public ListInfoBlock() {

    }

    public ListInfoBlock(Parcel in) {
        super(in);
        content = new ArrayList<T>();
        // Items are read through this class's loader. writeList stores each element by its runtime
        // kind, so every element must be a type that Parcel.writeValue accepts.
        in.readList(content, getClass().getClassLoader());
        mScrollPosition = in.readInt();
        mScrollOffset = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(content);
        dest.writeInt(mScrollPosition);
        dest.writeInt(mScrollOffset);
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }

    public int getScrollPosition() {
        return mScrollPosition;
    }

    public void setScrollPosition(int scrollPosition) {
        mScrollPosition = scrollPosition;
    }

    public int getScrollOffset() {
        return mScrollOffset;
    }

    public void setScrollOffset(int scrollOffset) {
        mScrollOffset = scrollOffset;
    }

    /**
     * CREATOR uses the raw type, so the element type of a restored block is not checked, and
     * callers cast the items when they read them.
     */
    public static final Creator<ListInfoBlock> CREATOR = new Creator<ListInfoBlock>() {

        @Override
        public ListInfoBlock createFromParcel(Parcel source) {
            return new ListInfoBlock(source);
        }

        @Override
        public ListInfoBlock[] newArray(int size) {
            return new ListInfoBlock[size];
        }

    };
}
