/*
 * A typed key that carries a name, a default value and a factory that makes the value from a
 * DataHolder, and reads its value from a holder through resolve. The default is fixed when the key
 * is built. Equality is identity, so two keys with the same name and default are still different
 * keys.
 */
package com.brirator.aaa;

/**
 * Type safe key for accessing data in a {@link DataHolder}.
 *
 * @param <T> data type
 */
public class DataKey<T> {
    private final String name;
    private final T defaultValue;
    private final DataValueFactory<T> factory;

    public DataKey(String name, final T value) {
        this.name = name;
        defaultValue = value;
        // This factory ignores the holder and hands back the same default object to every caller.
        factory = new DataValueFactory<T>() {
            @Override
            public T create(DataHolder ignored) {
                return value;
            }
        };
    }

    /**
     * Derives this key from another one: the DataKeyCreator resolves the source key in whatever
     * holder it is given, and its create(null) gives the source key's default.
     */
    private DataKey(String name, final DataKey<? extends T> dataKey) {
        this(name, new DataKeyCreator(dataKey));
    }

    public DataKey(String name, DataValueFactory<T> factory) {
        this.name = name;
        // The factory is called once here with a null holder to take the default, so any factory
        // passed in must accept null.
        this.defaultValue = factory.create(null);
        this.factory = factory;
    }

    public T getDefault(DataHolder options) {
        return defaultValue;
    }

    public DataValueFactory<T> getFactory() {
        return factory;
    }

    /**
     * Returns the value from the given holder, or the default value if the holder is null
     *
     * @param options options
     * @return value in options or default value
     */
    public T resolve(DataHolder options) {
        if (options == null) {
            return defaultValue;
        } else {
            return options.get(this);
        }
    }

    /**
     * @return name of this data item
     */
    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Starting from the identity hash keeps hashCode consistent with the identity-based
        // equals.
        int result = super.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + factory.hashCode();
        result = 31 * result + (defaultValue == null ? 0 : defaultValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }

    @Override
    public String toString() {
        if (defaultValue != null) {
            // Strips the package prefix from the class name, so a java.lang.Integer default prints
            // as "DataKey<Integer> name".
            return "DataKey<" + defaultValue.getClass().getName().substring(defaultValue.getClass().getPackage().getName().length() + 1) + "> " + name;
        } else {
            Object intance = factory.create(null);
            if (intance != null) {
                return "DataKey<" + intance.getClass().getName().substring(intance.getClass().getPackage().getName().length() + 1) + "> " + name;
            } else {
                return "DataKey<unknown> " + name;
            }
        }
    }

    /**
     * The cast is unchecked, so a value of the wrong type only fails with ClassCastException where
     * the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    public T cast(Object value) {
        return (T) value;
    }
}
