/*
 * Factory that takes its value from another DataKey, so a null holder gives that key's default.
 */
package com.brirator.aaa;

class DataKeyCreator implements DataValueFactory {
    final DataKey dataKey;

    DataKeyCreator(DataKey dataKey) {
        this.dataKey = dataKey;
    }

    @Override
    public Object create(DataHolder factoryOptions) {
        return dataKey.resolve(factoryOptions);
    }
}
