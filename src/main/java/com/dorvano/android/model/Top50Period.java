/*
 * Five selectable time windows for a top-50 listing, weekly to yearly.
 */
package com.dorvano.android.model;

public enum Top50Period{
    WEEKLY,
    MONTHLY,
    MONTH_3,
    MONTH_6,
    YEARLY
}
