package com.brirator.aaa;

@FunctionalInterface
public interface  ThrowingToDoubleFunction <T, E extends Throwable> {
    ThrowingToDoubleFunction NOP = ToDoubleFunctions::noOp;

    double applyAsDouble(T value) throws E;
}
