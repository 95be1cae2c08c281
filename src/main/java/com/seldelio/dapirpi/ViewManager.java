/*
 * Swaps screens in the activity's fragment container through the FragmentManager given to init, so
 * init must be called first. Root screens clear the whole back stack and then replace the current
 * screen; the other screens replace it and add a back stack entry. The class keeps the most recent
 * main, setup and subscribe fragments. mainFragment is null after the register screen is shown or
 * the main screen is removed.
 */
package com.seldelio.dapirpi;

import Fragments.AddGuestFragment;
import Fragments.MainFragment;
import Fragments.RegisterFragment;
import Fragments.SetupNewDeviceFragment;
import Fragments.SubscribeFragment;
import Model.Device;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the app's screens in activity_main's fragment container. The register and main screens
 * are roots that replace whatever is shown; the others go on the back stack and leave by back.
 */
public class ViewManager {
    FragmentManager fragmentManager;
    public MainFragment mainFragment;
    public SetupNewDeviceFragment setupNewDeviceFragment;
    public SubscribeFragment subscribeFragment;

    public void init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    private void showRoot(Fragment fragment) {
        // Pops every back stack entry at once, so back cannot return to a screen that was left
        // before the root.
        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commitAllowingStateLoss lets this run after the activity has saved its state, but the
        // change is lost if that saved state is later restored.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    private void show(Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.fragment_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    public void goToRegisterFragment() {
        mainFragment = null;
        showRoot(new RegisterFragment());
    }

    public void goToMainFragment() {
        mainFragment = new MainFragment();
        showRoot(mainFragment);
    }

    public void goToSetupNewDeviceFragment(boolean justAssign) {
        setupNewDeviceFragment = new SetupNewDeviceFragment();
        Bundle bundle = new Bundle();
        // The fragment reads this flag from its arguments under the key justAssign.
        bundle.putBoolean("justAssign", justAssign);
        setupNewDeviceFragment.setArguments(bundle);
        show(setupNewDeviceFragment);
    }

    public void goToAddGuestFragment(Device device) {
        AddGuestFragment addGuestFragment = new AddGuestFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        addGuestFragment.setArguments(bundle);
        show(addGuestFragment);
    }

    public void goToSubscribeFragment() {
        subscribeFragment = new SubscribeFragment();
        show(subscribeFragment);
    }

    public void remove(Fragment fragment) {
        // The field is cleared so that callers no longer reach a main screen that has been
        // removed.
        if (fragment == mainFragment) mainFragment = null;
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }
}
