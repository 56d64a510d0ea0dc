/*
 * A TypeReference subclass that fixes the target type HashMap<String,Object> for Jackson when
 * putJsonMap parses a JSON string.
 */
package com.rallalin.meme.library4cloud.log.output;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;

class MapTypeReference extends TypeReference<HashMap<String,Object>> {

    final AbstractCloudOutput owner;

    MapTypeReference(AbstractCloudOutput owner) {
        this.owner = owner;
    }

}
