/*
 * Growable builders for int, long, String and Parcelable arrays. Each add calls ensureSize, which
 * doubles the capacity when the array is full by copying into a fresh array from createArray.
 * toArray copies out exactly size elements, so the builder can still be used afterwards.
 */
package ru.pelraro.my.util;

import android.os.Parcelable;

public final class ArrayBuilder {

	private ArrayBuilder() {
	}

	public static class IntArrayBuilder extends ArrayBuilderBase<int[]> {

		public IntArrayBuilder(int initialSize) {
			super(initialSize);
		}

		public IntArrayBuilder() {
			super();
		}

		@Override
		protected int[] createArray(int length) {
			return new int[length];
		}

		public void add(int i) {
			ensureSize();
			array[size++] = i;
		}
	}

	public static class LongArrayBuilder extends ArrayBuilderBase<long[]> {

		public LongArrayBuilder(int initialSize) {
			super(initialSize);
		}

		public LongArrayBuilder() {
			super();
		}

		@Override
		protected long[] createArray(int length) {
			return new long[length];
		}

		public void add(long i) {
			ensureSize();
			array[size++] = i;
		}
	}

	// @formatter:off
	private static abstract class ObjectArrayBuilderBase<T> extends ArrayBuilderBase<T[]> {
		public ObjectArrayBuilderBase(int initialSize) {
			super(initialSize);
		}

		public ObjectArrayBuilderBase() {
			super();
		}

		public void add(T obj) {
			ensureSize();
			array[size++] = obj;
		}
	}
	// @formatter:on

	public static class StringArrayBuilder extends ObjectArrayBuilderBase<String> {

		public StringArrayBuilder(int initialSize) {
			super(initialSize);
		}

		/**
		 * Implicitly calls the no-argument base constructor, so the starting capacity is 10.
		 */
		public StringArrayBuilder() {
		}

		@Override
		protected String[] createArray(int length) {
			return new String[length];
		}
	}

	public static class ParcelableArrayBuilder extends ObjectArrayBuilderBase<Parcelable> {

		public ParcelableArrayBuilder(int initialSize) {
			super(initialSize);
		}

		public ParcelableArrayBuilder() {
			super();
		}

		@Override
		protected Parcelable[] createArray(int length) {
			return new Parcelable[length];
		}
	}

	private static abstract class ArrayBuilderBase<T> {

		protected T array;
		protected int size;
		/**
		 * The capacity of array, while size counts the slots filled so far.
		 */
		private int length;

		public ArrayBuilderBase(int initialSize) {
			// Clamped to at least 1 so that doubling the capacity never leaves it at zero.
			if (initialSize <= 0) {
				initialSize = 1;
			}
			this.length = initialSize;
			// createArray runs during base construction, before any subclass field initializers,
			// so implementations must not depend on their own fields.
			this.array = createArray(initialSize);
		}

		public ArrayBuilderBase() {
			this(10);
		}

		protected abstract T createArray(int initialSize);

		public T toArray() {
			return copyArray(size);
		}

		public int getSize() {
			return size;
		}

		protected void ensureSize() {
			// With the default capacity of 10, the 11th add doubles the capacity to 20 and copies
			// the 10 existing elements.
			if (length == size) {
				length *= 2;
				array = copyArray(length);
			}
		}

		/**
		 * The parameter size sets the new array's length, while the field this.size sets how many
		 * elements are copied.
		 */
		private T copyArray(int size) {
			T newArray = createArray(size);
			System.arraycopy(array, 0, newArray, 0, this.size);
			return newArray;
		}

	}
}
