/*
 * An EditText that checks its own text against rules read from XML attributes: required, minimum
 * and maximum length, a built-in email or phone pattern, and a custom regex. Each rule has its own
 * error message that falls back to a default. isValid tests the trimmed text against the rules in
 * a fixed order and shows only the first failure through setError, clearing any shown error once
 * the text passes. validateAll runs isValid on every field given, so each invalid field shows its
 * message.
 */
package com.dorvano.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.dorvano.android.R;

import java.util.regex.Pattern;

public class ValidatedEditText extends EditText {

    // Defaults
    private static final String DEFAULT_MESSAGE = "Field is invalid";

    /**
     * A local part of 1 to 256 allowed characters, then @, a domain label of up to 65 characters
     * and one dot-label group. isValid uses find() and the pattern has no anchors, so an address
     * anywhere in the text matches.
     */
    private static final String EMAIL_ADDRESS = "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}"
            + "\\@"
            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
            + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")";
    /**
     * An optional leading +, then 5 to 15 digits and nothing else; for example, "+4912345" passes
     * and "12-34567" fails.
     */
    private static final String PHONE_NUMBER = "^[+]{0,1}[0-9]{5,15}$";

    /**
     * -1 marks an integer attribute that was not given.
     */
    private static final int NOT_USED = -1;

    private boolean mIsRequired;
    private int mMinLength;
    private int mMaxLength;

    private Pattern mDefinedPattern;
    private Pattern mUserSpecifiedPattern;

    private String mIsRequiredMessage;
    private String mMinLengthMessage;
    private String mMaxLengthMessage;
    private String mDefinedPatternMessage;
    private String mUserSpecifiedPatternMessage;

    public ValidatedEditText(Context context) {
        super(context);
        // With no attributes, every rule takes its default: not required, no length limits, no
        // patterns.
        initValidation(null);
    }

    public ValidatedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initValidation(attrs);
    }

    public ValidatedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initValidation(attrs);
    }

    private void initValidation(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs,
                R.styleable.ValidatedEditText);
        mIsRequired = a.getBoolean(R.styleable.ValidatedEditText_is_required, false);
        mIsRequiredMessage = a.getString(R.styleable.ValidatedEditText_is_required_error_message);
        if (mIsRequiredMessage == null) {
            mIsRequiredMessage = DEFAULT_MESSAGE;
        }
        mMinLength = a.getInt(R.styleable.ValidatedEditText_min_length, NOT_USED);
        mMinLengthMessage = a.getString(R.styleable.ValidatedEditText_min_length_error_message);
        if (mMinLengthMessage == null) {
            mMinLengthMessage = DEFAULT_MESSAGE;
        }
        mMaxLength = a.getInt(R.styleable.ValidatedEditText_max_length, NOT_USED);
        mMaxLengthMessage = a.getString(R.styleable.ValidatedEditText_max_length_error_message);
        if (mMaxLengthMessage == null) {
            mMaxLengthMessage = DEFAULT_MESSAGE;
        }
        // The attribute value 0 selects the email pattern and 1 the phone pattern; any other value
        // leaves no built-in pattern.
        final int definedPattern = a.getInt(R.styleable.ValidatedEditText_pattern, NOT_USED);
        if (definedPattern != NOT_USED) {
            if (definedPattern == 0) {
                mDefinedPattern = Pattern.compile(EMAIL_ADDRESS);
            }
            if (definedPattern == 1) {
                mDefinedPattern = Pattern.compile(PHONE_NUMBER);
            }
        }
        mDefinedPatternMessage = a.getString(R.styleable.ValidatedEditText_pattern_error_message);
        if (mDefinedPatternMessage == null) {
            mDefinedPatternMessage = DEFAULT_MESSAGE;
        }
        String userSpecifiedPatternString = a
                .getString(R.styleable.ValidatedEditText_user_specified_pattern);
        // A missing or empty custom pattern disables that rule; an invalid regex throws
        // PatternSyntaxException while the view is being built.
        if (!TextUtils.isEmpty(userSpecifiedPatternString)) {
            mUserSpecifiedPattern = Pattern.compile(userSpecifiedPatternString);
        }
        mUserSpecifiedPatternMessage = a
                .getString(R.styleable.ValidatedEditText_user_specified_pattern_error_message);
        // Unlike the other messages, an empty string here also falls back to the default.
        if (TextUtils.isEmpty(mUserSpecifiedPatternMessage)) {
            mUserSpecifiedPatternMessage = DEFAULT_MESSAGE;
        }
        a.recycle();
    }

    public static boolean validateAll(ValidatedEditText... editTexts) {
        boolean valid = true;
        // A null array counts as valid; a null element inside the array would throw.
        if (editTexts == null) {
            return valid;
        }

        // There is no early exit, so every field runs isValid and shows its own error.
        for (ValidatedEditText ed : editTexts) {
            if (!ed.isValid()) {
                valid = false;
            }
        }
        return valid;
    }

    public boolean isValid() {
        boolean valid = false;
        // Surrounding spaces are ignored; for example, "  ab " has length 2.
        final String text = getText().toString().trim();
        final int len = text.length();
        // The first failing rule wins. With a minimum length of 3, "ab" shows the minimum-length
        // message even if a pattern would also fail, and empty text fails this minimum even when
        // the field is not required.
        if (mIsRequired && TextUtils.isEmpty(text)) {
            setError(mIsRequiredMessage);
        } else if (mMinLength != NOT_USED && len < mMinLength) {
            setError(mMinLengthMessage);
        } else if (mMaxLength != NOT_USED && len > mMaxLength) {
            setError(mMaxLengthMessage);
        } else if (mDefinedPattern != null && !TextUtils.isEmpty(text)
                && !mDefinedPattern.matcher(text).find()) {
            setError(mDefinedPatternMessage);
        } else if (mUserSpecifiedPattern != null && !TextUtils.isEmpty(text)
                && !mUserSpecifiedPattern.matcher(text).find()) {
            setError(mUserSpecifiedPatternMessage);
        } else {
            valid = true;
        }
        // Clears the error only when one is shown; a failing check has already replaced it with
        // the new message.
        if (valid && !TextUtils.isEmpty(getError())) {
            setError(null);
        }
        return valid;
    }
}
