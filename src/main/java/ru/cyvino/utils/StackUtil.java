package ru.cyvino.utils;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import ru.cyvino.fragment.menu.SettingsFragment;
import ru.cyvino.fragment.menu.SyncFragment;
import ru.cyvino.helpdesk.TicketsFragment;

/**
 * The main menu's own back stack of screens, and the screens it keeps to reuse, keyed
 * "synchronization", "settings" and "tickets".
 */
public class StackUtil {

    public static Map<String, Fragment> fragmentsInitiatedMap = new HashMap<String, Fragment>();
    private static Stack<Fragment> backStack = new Stack<Fragment>();

    /**
     * Keeps the fragment under the key of its kind; fragments of other kinds are not kept.
     */
    public static void putInList(Fragment fragment) {
        if (fragment instanceof SyncFragment) {
            fragmentsInitiatedMap.put("synchronization", fragment);
        } else if (fragment instanceof SettingsFragment) {
            fragmentsInitiatedMap.put("settings", fragment);
        } else if (fragment instanceof TicketsFragment) {
            fragmentsInitiatedMap.put("tickets", fragment);
        }
    }

    /**
     * The screen being left; null (no screen yet) is not kept.
     */
    public static void putInBackStack(Fragment fragment) {
        if (fragment != null) {
            backStack.push(fragment);
        }
    }

    /**
     * Takes the last screen left, or null when there is none.
     */
    public static Fragment getFragmentFromBackStack() {
        return backStack.isEmpty() ? null : backStack.pop();
    }
}
