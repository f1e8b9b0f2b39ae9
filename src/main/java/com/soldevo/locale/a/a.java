/*
 * Holds integer constants in two nested classes, b and a_2, as static final fields for lookup
 * elsewhere.
 */
package com.soldevo.locale.a;

public final class a
{

    public static final class b
    {
        public static final int a = 2131492955;
    }

    public static final class a_2
    {
        public static final int a = 2131099688;

        public static final int b = 2131099692;

        public static final int c = 2131099693;

        public static final int d = 2131099691;
    }
}
