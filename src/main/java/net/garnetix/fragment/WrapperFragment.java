/*
 * Nests screens in a child fragment manager that starts with MainFragment. addFragment hides every
 * current child and adds the new one in a single transaction on the child back stack, so one back
 * press reverses both. sendToChilds hands a result to every child, hidden ones included.
 */
package net.garnetix.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.garnetix.R;

/**
 * Hosts child fragments in its own container, the start screen first. A child opened later is
 * added over the others, which are only hidden, so that they still get results.
 */
public class WrapperFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On restore the child manager brings MainFragment back itself, so it is added only on
        // first creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.wrapper_container, new MainFragment()).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wrapper, container, false);
    }

    public void addFragment(Fragment fragment) {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // getFragments lists every child the manager holds, so all of them are hidden, not only
        // the top one.
        for (Fragment child : manager.getFragments()) {
            transaction.hide(child);
        }
        // The back stack entry makes a pop remove the new fragment and show the hidden ones again.
        transaction.add(R.id.wrapper_container, fragment).addToBackStack(null).commit();
    }

    public void sendToChilds(int requestCode, int resultCode, Intent data) {
        for (Fragment child : getChildFragmentManager().getFragments()) {
            // Every child gets every result, so each must check requestCode itself.
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
