// Stand-in for the FragNav library: one fragment stack per bottom tab in a container.
package com.ncapdevi.fragnav;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps a fragment stack per root fragment, with no tab current until the first switchTab, which
 * pop and clearStack need; switching detaches the old tab's top fragment and attaches or adds the
 * new one's, and each switch or pop commits at once with commitNow.
 */
public class FragNavController {
    public static final int TAB1 = 0;
    public static final int TAB2 = 1;
    public static final int TAB3 = 2;

    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private int currentTab = -1;
    private NavListener navListener;

    public interface NavListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment);
    }

    public FragNavController(FragmentManager fragmentManager, int containerId, List<Fragment> rootFragments) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        for (Fragment fragment : rootFragments) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(fragment);
            stacks.add(stack);
        }
    }

    public void setNavListener(NavListener navListener) {
        this.navListener = navListener;
    }

    public Stack<Fragment> getCurrentStack() {
        return stacks.get(currentTab);
    }

    public void switchTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (currentTab >= 0) {
            transaction.detach(getCurrentStack().peek());
        }
        currentTab = index;
        Fragment fragment = getCurrentStack().peek();
        show(transaction, fragment);
        transaction.commitNow();
        if (navListener != null) {
            navListener.onTabTransaction(fragment, index);
        }
    }

    public void pop() {
        Stack<Fragment> stack = getCurrentStack();
        if (stack.size() < 2) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(stack.pop());
        showTop(transaction);
    }

    public void clearStack() {
        Stack<Fragment> stack = getCurrentStack();
        if (stack.size() < 2) {
            return;
        }
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        while (stack.size() > 1) {
            transaction.remove(stack.pop());
        }
        showTop(transaction);
    }

    private void showTop(FragmentTransaction transaction) {
        Fragment fragment = getCurrentStack().peek();
        show(transaction, fragment);
        transaction.commitNow();
        if (navListener != null) {
            navListener.onFragmentTransaction(fragment);
        }
    }

    private void show(FragmentTransaction transaction, Fragment fragment) {
        if (fragment.isDetached()) {
            transaction.attach(fragment);
        } else {
            transaction.add(containerId, fragment);
        }
    }
}
