/*
 * Contract that every drawer section meets, so MainActivity can set its title and release it
 * without knowing its type.
 */
package pt.vodafone.vodafoneFM.fragments;

import android.app.Fragment;

/**
 * A section shown in MainActivity's container.
 */
public abstract class BaseFragment extends Fragment {

    public abstract String getTitle();

    /**
     * Called before another section replaces this one.
     */
    public abstract void release();
}
