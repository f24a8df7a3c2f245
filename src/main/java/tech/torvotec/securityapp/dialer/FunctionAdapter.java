package tech.torvotec.securityapp.dialer;

import io.reactivex.functions.Consumer;

import kotlin.jvm.functions.Function1;

/**
 * Wraps a single-argument function so it can be passed where the callback interface is expected.
 */
final class FunctionAdapter implements Consumer {
/**
 * Untyped function. Whatever single argument accept receives is passed on unchanged.
 */
private final Function1 function;

FunctionAdapter(Function1 function) {
    this.function = function;
}

@Override
public final void accept(Object value) {
    this.function.invoke(value);
}
}
