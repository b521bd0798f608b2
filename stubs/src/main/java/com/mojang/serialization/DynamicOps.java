// Stand-in for Mojang's DynamicOps: how codecs build and read one data format (e.g. NBT).
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T empty();
    T createString(String s);
    T createNumeric(Number n);
    T createBoolean(boolean b);
    T createList(List<T> values);
    T createMap(Map<String, T> values);
    DataResult<String> getStringValue(T input);
    DataResult<Number> getNumberValue(T input);
    DataResult<List<T>> getList(T input);
    DataResult<Map<String, T>> getMap(T input);
    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }
}
