package io.objectbox.b;

import com.google.a.a_2;
import com.google.a.c_2;

/**
 * Static writers for the fields of one table; the first number passed to the builder is the field slot.
 */
public final class d extends c_2 {
    // slot 0
    public static void a(a_2 builder, int value) {
        builder.d(0, value, 0);
    }

    // slot 1
    public static void b(a_2 builder, int value) {
        builder.c(1, value, 0);
    }

    // slot 2, written as short
    public static void c(a_2 builder, int value) {
        // The cast keeps the low 16 bits, so 70000 is stored as 4464.
        builder.a(2, (short) value, 0);
    }

    // slot 3, long narrowed to int
    public static void a(a_2 builder, long value) {
        // The cast keeps the low 32 bits, so 4294967297L is stored as 1.
        builder.b(3, (int) value, 0);
    }

    // slot 4
    public static void d(a_2 builder, int value) {
        builder.d(4, value, 0);
    }

    // slot 5
    public static void e(a_2 builder, int value) {
        builder.c(5, value, 0);
    }

    // slot 6
    public static void f(a_2 builder, int value) {
        builder.c(6, value, 0);
    }

    // slot 7
    public static void g(a_2 builder, int value) {
        builder.c(7, value, 0);
    }

    // slot 8, long narrowed to int
    public static void b(a_2 builder, long value) {
        builder.b(8, (int) value, 0);
    }

    // opens a table with 9 fields
    public static void a(a_2 builder) {
        // 9 covers slots 0 to 8, so a new slot needs this count raised.
        builder.f(9);
    }

    // closes the table and returns the builder's result
    public static int b(a_2 builder) {
        return builder.e();
    }
}
