// Stand-in for Appboy's AppboyUser: keeps what it is set.
package com.appboy;

import com.appboy.enums.Month;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class AppboyUser {

    @Getter
    private final String userId;
    @Setter
    private String firstName;
    private int birthYear;
    private Month birthMonth;
    private int birthDay;
    /**
     * Attributes are only kept in memory here, unlike Appboy, which sends them to its servers.
     */
    private final Map<String, Object> customAttributes = new HashMap<>();

    AppboyUser(String userId) {
        this.userId = userId;
    }

    public void setDateOfBirth(int year, Month month, int day) {
        birthYear = year;
        birthMonth = month;
        birthDay = day;
    }

    public void setCustomUserAttribute(String key, boolean value) {
        customAttributes.put(key, value);
    }

    public void setCustomUserAttribute(String key, int value) {
        customAttributes.put(key, value);
    }
}
