/*
 * Declares an empty androidx Fragment subclass with no members of its own.
 */
package ru.cyvino;

import androidx.fragment.app.Fragment;

public class StepFragment extends Fragment {
}
