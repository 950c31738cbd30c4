/*
 * Robolectric tests of ValidatedEditText's rules as read from layout attributes: required, minimum
 * and maximum length, built-in and user patterns, their error texts, and validateAll. field builds
 * a view from attribute pairs, and check sets the text, runs isValid and returns the error shown,
 * asserting that the error is present exactly when the text is invalid.
 */
package com.dorvano.android.ui.widget;

import static org.junit.Assert.*;

import com.dorvano.android.AppTest;
import com.dorvano.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.AttributeSetBuilder;

public class ValidatedEditTextTest extends AppTest {

    /** A field built from layout attributes: pairs of attr id and value. */
    private ValidatedEditText field(Object... attrs) {
        AttributeSetBuilder set = Robolectric.buildAttributeSet();
        // attrs must alternate an Integer attr id and a String value; an odd count fails on
        // attrs[i + 1].
        for (int i = 0; i < attrs.length; i += 2) set.addAttribute((Integer) attrs[i], (String) attrs[i + 1]);
        return new ValidatedEditText(app, set.build());
    }

    /** null when valid, else the error it shows */
    private static String check(ValidatedEditText field, String text) {
        field.setText(text);
        boolean valid = field.isValid();
        // Validity and the shown error must agree: no error when valid, an error when not.
        assertEquals(valid, field.getError() == null);
        return valid ? null : field.getError().toString();
    }

    @Test
    public void lengthRulesApplyInOrderToTrimmedText() {
        ValidatedEditText f = field(R.attr.is_required, "true", R.attr.is_required_error_message, "required",
                R.attr.min_length, "3", R.attr.min_length_error_message, "short",
                R.attr.max_length, "5", R.attr.max_length_error_message, "long");
        // Spaces only trim to empty, so the required rule fails first; " ab " trims to 2
        // characters, under the minimum of 3; "abcdef" has 6, over the maximum of 5.
        assertEquals("required", check(f, "   "));
        assertEquals("short", check(f, " ab "));
        assertEquals("long", check(f, "abcdef"));
        // "  abcde  " trims to exactly 5 characters, which is within both limits.
        assertNull(check(f, "  abcde  ")); // and the earlier error is cleared
        // Without an error message attribute the rule falls back to "Field is invalid".
        assertEquals("Field is invalid", check(field(R.attr.min_length, "3"), "ab"));
        assertNull(check(new ValidatedEditText(app), "dj1")); // built in code: no rules
    }

    @Test
    public void patternsCheckOnlyNonEmptyText() {
        ValidatedEditText mail = field(R.attr.pattern, "email", R.attr.pattern_error_message, "mail");
        // "dj1@dorvano" fails the email pattern, while an empty text is not checked against it.
        assertEquals("mail", check(mail, "dj1@dorvano"));
        assertNull(check(mail, "dj1@dorvano.example"));
        assertNull(check(mail, ""));
        ValidatedEditText phone = field(R.attr.pattern, "phone");
        // "1234" and "12345a" fail the phone pattern, and "+12345" passes.
        assertEquals("Field is invalid", check(phone, "1234"));
        assertEquals("Field is invalid", check(phone, "12345a"));
        assertNull(check(phone, "+12345"));
        ValidatedEditText user = field(R.attr.user_specified_pattern, "^[a-z0-9]+$",
                R.attr.user_specified_pattern_error_message, "lower case");
        // The user pattern is a regular expression; "DJ1" fails the lower-case rule.
        assertEquals("lower case", check(user, "DJ1"));
        assertNull(check(user, "dj1"));
    }

    @Test
    public void validateAllShowsEveryFieldsError() {
        ValidatedEditText a = field(R.attr.is_required, "true");
        ValidatedEditText b = field(R.attr.is_required, "true");
        ValidatedEditText c = field(R.attr.is_required, "true");
        c.setText("x");
        // validateAll is false when any field fails, and it still sets an error on each failing
        // field, both a and b, not just the first.
        assertFalse(ValidatedEditText.validateAll(a, b, c));
        assertNotNull(a.getError());
        assertNotNull(b.getError());
        assertNull(c.getError());
        a.setText("x");
        b.setText("x");
        // Once every field has text, validateAll returns true.
        assertTrue(ValidatedEditText.validateAll(a, b, c));
    }
}
