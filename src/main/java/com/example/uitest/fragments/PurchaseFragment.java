/*
 * Declares an empty support-library Fragment with no behaviour of its own.
 */
package com.example.uitest.fragments;

import android.support.v4.app.Fragment;

public class PurchaseFragment extends Fragment {
}
