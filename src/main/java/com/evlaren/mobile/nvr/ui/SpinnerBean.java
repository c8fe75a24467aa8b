/*
 * Pairs a display label with a value of any type; toString returns the label.
 */
package com.evlaren.mobile.nvr.ui;

public class SpinnerBean<T> {
	private String mText;
	private T mValue;

	public SpinnerBean(String text, T value) {
		mText = text;
		mValue = value;
	}

	public String getText() {
		return mText;
	}

	public T getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mText;
	}
}
