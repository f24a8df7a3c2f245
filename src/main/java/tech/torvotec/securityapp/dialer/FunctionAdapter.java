package tech.torvotec.securityapp.dialer;

import a.b.c.d_2;

import kotlin.jvm.functions.Function1;

/**
 * Wraps a single-argument function so it can be passed where the callback interface is expected.
 */
final class FunctionAdapter implements d_2 {
/**
 * Untyped function. Whatever single argument a receives is passed on unchanged.
 */
private final Function1 function;

FunctionAdapter(Function1 function) {
    this.function = function;
}

@Override
public final void a(Object p1) {
    this.function.invoke(p1);
}
}
