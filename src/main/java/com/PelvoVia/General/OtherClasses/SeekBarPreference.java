package com.PelvoVia.General.OtherClasses;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PelvoVia.R;

/**
 * A dialog preference that picks a whole number between a minimum and a maximum with a SeekBar.
 * The label and the value are shown through the template (e.g. "%s s"); OK hands the new value to
 * the change listener as an Integer.
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private String mTemplateValueText = "%s";
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mValue = 0;

    private SeekBar mSeekBar = null;
    private TextView mTvValue = null;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.preference_seekbar);
    }

    public void setTemplateValueText(String template) {
        mTemplateValueText = template;
    }

    public void setMinValue(int value) {
        mMinValue = value;
    }

    public void setMaxValue(int value) {
        mMaxValue = value;
    }

    public void setValue(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public String formatValue(int value) {
        return String.format(mTemplateValueText, value);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mTvValue = (TextView) view.findViewById(R.id.psb_tvValue);
        mSeekBar = (SeekBar) view.findViewById(R.id.psb_sbValue);
        // The SeekBar starts at 0, so the range is shifted by the minimum.
        mSeekBar.setMax(mMaxValue - mMinValue);
        mSeekBar.setProgress(mValue - mMinValue);
        mSeekBar.setOnSeekBarChangeListener(this);
        mTvValue.setText(formatValue(mSeekBar.getProgress() + mMinValue));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            int value = mSeekBar.getProgress() + mMinValue;
            if (callChangeListener(value))
                setValue(value);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        mTvValue.setText(formatValue(progress + mMinValue));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
