/*
 * A Spinner that starts with nothing selected and shows its prompt in that state. setAdapter wraps
 * the given adapter in a dynamic proxy whose handler builds a prompt view for negative positions
 * and forwards every other call to the real adapter. It then uses reflection to set AdapterView's
 * private next and selected positions to INVALID_POSITION.
 */
package com.dorvano.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NoDefaultSpinner extends Spinner {

    public NoDefaultSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NoDefaultSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoDefaultSpinner(Context context) {
        super(context);
    }

    /**
     * Wrap specified adapter so that the prompt can be retrieved from getView()
     * when pos < 0. Also set the next/selected position to INVALID_POSITION so
     * that nothing is initially selected.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(newProxy(adapter));
        try {
            Method m;

            // These methods are private to AdapterView, so any reflection failure, such as a
            // missing method, surfaces from setAdapter as a RuntimeException.
            m = AdapterView.class.getDeclaredMethod("setNextSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, INVALID_POSITION);

            m = AdapterView.class.getDeclaredMethod("setSelectedPositionInt", int.class);
            m.setAccessible(true);
            m.invoke(this, INVALID_POSITION);

        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps the adapter in a proxy.
     */
    protected SpinnerAdapter newProxy(SpinnerAdapter obj) {
        // The proxy implements only SpinnerAdapter, so it cannot be cast back to the concrete
        // adapter class; a null adapter fails here on getClass.
        return (SpinnerAdapter) Proxy.newProxyInstance(obj.getClass()
                .getClassLoader(), new Class[] {
            SpinnerAdapter.class
        }, new SpinnerAdapterProxy(obj));
    }

    /**
     * Intercepts getView() to display the prompt if position < 0
     */
    protected class SpinnerAdapterProxy implements InvocationHandler {

        protected SpinnerAdapter obj;

        /**
         * The getView Method is kept so invoke can tell getView calls apart from other calls.
         */
        protected Method getView;

        protected SpinnerAdapterProxy(SpinnerAdapter obj) {
            this.obj = obj;
            try {
                this.getView = SpinnerAdapter.class.getMethod("getView", int.class, View.class,
                        ViewGroup.class);
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            try {
                // && binds before ?:, so the argument casts run only for getView. A call such as
                // getView(-1, ...) with INVALID_POSITION yields the prompt, while getCount,
                // getDropDownView and non-negative getView calls go to the wrapped adapter.
                return m.equals(getView) &&
                        (Integer) args[0] < 0 ? getView((Integer) args[0], (View) args[1],
                        (ViewGroup) args[2])
                        : m.invoke(obj, args);
            } catch (final InvocationTargetException e) {
                // Unwraps the exception so callers see the adapter's own exception rather than the
                // reflection wrapper.
                throw e.getTargetException();
            } catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }

        protected View getView(int position, View convertView, ViewGroup parent)
                throws IllegalAccessException {
            if (position < 0) {
                // A fresh platform simple_spinner_item is inflated on each call and convertView is
                // ignored; its text is the enclosing spinner's prompt.
                final TextView v = (TextView) ((LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE)).inflate(
                        android.R.layout.simple_spinner_item, parent, false);
                v.setText(getPrompt());
                return v;
            }

            // Reached only when this method is called directly with a non-negative position.
            return obj.getView(position, convertView, parent);
        }
    }
}
