// Stand-in for the LanraZo API data type, written from the application's callers.
package ca.lanrazo.api.dto;

import java.util.List;

// type: "bool" | "int" | "double" | "enum:<Name>"; values is null unless type is an enum.
public record PropertyDescriptorDto(String name, String type, boolean nullable, Object defaultValue,
        List<String> values, String units, String doc) {}
