package ru.cyvino.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import ru.cyvino.R;

/**
 * MenuActivity's side menu. Items that MenuActivity handles by name go through the callbacks;
 * the others call its show…(View) methods. Each item closes the drawer first.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(String drawerName);

        void onNavigationDrawerOpened();

        void onNavigationDrawerClosed();
    }

    public DrawerLayout mDrawerLayout;
    public CheckBox networkState;
    public View unreadTickets;
    public TextView unreadTicketsCount;

    private View mFragmentContainerView;
    private NavigationDrawerCallbacks mCallbacks;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        networkState = (CheckBox) view.findViewById(R.id.networkState);
        unreadTickets = view.findViewById(R.id.unreadTickets);
        unreadTicketsCount = (TextView) view.findViewById(R.id.unreadTicketsCount);
        bindItem(view, R.id.slidingUserInfo, "profile");
        bindItem(view, R.id.slidingMyTasks, "tasks");
        bindItem(view, R.id.slidingReadyReport, "reports");
        bindItem(view, R.id.slidingTickets, "helpdesk");
        bindItem(view, R.id.slidingAnnouncements, "announcements");
        bindItem(view, R.id.slidingSynhronization, "synchronization");
        bindItem(view, R.id.slidingSettings, "settings");
        bindItem(view, R.id.slidingLogout, "logout");
        View.OnClickListener show = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                MenuActivity menu = (MenuActivity) getActivity();
                if (v.getId() == R.id.slidingPayments) {
                    menu.showPayments(v);
                } else if (v.getId() == R.id.slidingInfo) {
                    menu.showInfo(v);
                } else {
                    menu.showAvailableTasks(v);
                }
            }
        };
        view.findViewById(R.id.slidingAvailableTasks).setOnClickListener(show);
        view.findViewById(R.id.slidingPayments).setOnClickListener(show);
        view.findViewById(R.id.slidingInfo).setOnClickListener(show);
        return view;
    }

    private void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    private void bindItem(View root, int id, final String drawerName) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerItemSelected(drawerName);
                }
            }
        });
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerOpened();
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (mCallbacks != null) {
                    mCallbacks.onNavigationDrawerClosed();
                }
            }
        });
    }

    public void toggle() {
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }
}
