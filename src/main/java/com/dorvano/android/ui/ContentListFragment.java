/*
 * Abstract base fragment whose subclasses must return a saved-state bundle.
 */
package com.dorvano.android.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class ContentListFragment extends Fragment {

    public abstract Bundle getSavedState();

}
