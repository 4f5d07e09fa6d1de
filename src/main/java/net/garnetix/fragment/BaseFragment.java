package net.garnetix.fragment;

import androidx.fragment.app.Fragment;

import net.garnetix.activity.GarnetixActivity;

/**
 * The app's fragments live in GarnetixActivity, most of them inside a WrapperFragment.
 */
public class BaseFragment extends Fragment {

    @Override
    public GarnetixActivity getContext() {
        return (GarnetixActivity) getActivity();
    }

    public WrapperFragment getWrapper() {
        return (WrapperFragment) getParentFragment();
    }

    /**
     * Pops the back stack of the fragment manager this fragment lives in.
     */
    public void popBackStack() {
        getParentFragmentManager().popBackStack();
    }
}
