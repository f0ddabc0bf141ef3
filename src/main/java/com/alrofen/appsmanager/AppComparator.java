/*
 * Orders AppInfo entries by size, name or first install time, and negates the result when
 * ascending is false. getInstance hands out one shared comparator and overwrites its settings on
 * each call, so it sorts by whatever the latest caller passed.
 */
package com.alrofen.appsmanager;

import java.util.Comparator;

public class AppComparator implements Comparator<AppInfo> {
    static private AppComparator instance;
    public int sortType;
    public boolean ascending;

    public static AppComparator getInstance(int sortType, boolean ascending) {
        if (instance == null) {
            instance = new AppComparator();
        }
        instance.sortType = sortType;
        instance.ascending = ascending;
        return instance;
    }

    @Override
    public int compare(AppInfo lhs, AppInfo rhs) {
        int op = 0;
        // sort type 1: size, 2: name, 3: install time; sizes and times put larger values first
        switch (sortType) {
            case 1:
                op = lhs.size > rhs.size ? -1 : (lhs.size < rhs.size ? 1 : 0);
                break;
            case 2:
                op = lhs.name.compareToIgnoreCase(rhs.name);
                break;
            case 3:
                op = lhs.firstInstallTime > rhs.firstInstallTime ? -1
                        : (lhs.firstInstallTime < rhs.firstInstallTime ? 1 : 0);
                break;
        }
        // Any other sortType leaves op at 0, so all pairs tie; ascending false negates op, which
        // puts smaller sizes and older installs first.
        return ascending ? op : -op;
    }
}
