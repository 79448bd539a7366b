/*
 * Holds one configuration value whose kind is marked by which field is non-null: a boolean, an
 * int, float or string, a list of one of those, or a list of nested Configs maps. The text and
 * list setters parse edited text back into whichever field is already set, so a value keeps its
 * kind. getListTextValue joins with the same ", " separator that setListValue splits on.
 */
package com.etsy.alittle.android.entity.config;

import android.text.TextUtils;

import com.etsy.alittle.android.entity.AbstractEntity;
import com.etsy.alittle.android.util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import lombok.Data;

@Data
public class Config extends AbstractEntity<String> {

  private Boolean booleanValue;
  private Integer intValue;
  private Float floatValue;
  private String stringValue;
  private List<Boolean> booleanList;
  private List<Integer> intList;
  private List<Float> floatList;
  private List<String> stringList;
  private LinkedList<Configs> configsList;

  private List<String> path;
  private int level;

  /**
   * Returns the match from the first map in list order that has the key. A miss, or a null or
   * empty list, gives a new Config with every field null rather than null.
   */
  public Config getConfigByKey(String key) {
    if (!ListUtil.isNullOrEmpty(configsList)) {
      for (Configs configs : configsList) {
        HashMap<String, Config> configMap = configs.getConfigMap();
        if (configMap != null && configMap.keySet().contains(key)) {
          return configMap.get(key);
        }
      }
    }
    return new Config();
  }

  public boolean hasTextValue() {
    return intValue != null || floatValue != null || stringValue != null;
  }

  /**
   * Only the field that is already non-null is replaced. With no int, float or string set it
   * changes nothing and still returns true. A parse failure, such as "abc" for an int, returns
   * false and keeps the old value.
   */
  public boolean setTextValue(String txt) {
    try {
      if (intValue != null) {
        intValue = Integer.valueOf(txt);
      } else if (floatValue != null) {
        floatValue = Float.valueOf(txt);
      } else if (stringValue != null) {
        stringValue = txt;
      }
      return true;
    } catch (Exception exc) {
      return false;
    }
  }

  public Object getTextValue() {
    if (intValue != null) {
      return intValue;
    }
    else if (stringValue != null) {
      return stringValue;
    }
    else if (floatValue != null) {
      return floatValue;
    }
    else {
      return null;
    }
  }

  public boolean hasListValue() {
    return  intList != null || floatList != null ||
            stringList != null || booleanList != null;
  }

  public List getList() {
    if (intList != null) {
      return intList;
    }
    else if (stringList != null) {
      return stringList;
    }
    else if (floatList != null) {
      return floatList;
    }
    else if (booleanList != null) {
      return  booleanList;
    }
    else {
      return new ArrayList();
    }
  }

  public String getListTextValue() {
    return TextUtils.join(", ", getList());
  }

  /**
   * Splits on exactly ", ", so "1, 2" gives [1, 2], while "1,2" stays one item that fails as an
   * int and returns false. Each list is built aside and assigned only after every item parses, so
   * a failure keeps the old list. Boolean.valueOf never throws; any item other than "true" in any
   * case becomes false.
   */
  public boolean setListValue(String txt) {

    String[] currTxtList = TextUtils.split(txt, ", ");

    if (intList != null) {
      ArrayList<Integer> currList = new ArrayList<>();
      try {
        for (String currItem: currTxtList){
          currList.add(Integer.parseInt(currItem));
        }
        intList = currList;
      } catch (Exception exc) {
        return false;
      }

    } else if (stringList != null) {
      ArrayList<String> currList = new ArrayList<>();
      Collections.addAll(currList, currTxtList);
      stringList = currList;

    } else if (floatList != null) {
      ArrayList<Float> currList = new ArrayList<>();
      try {
        for (String currItem: currTxtList){
          currList.add(Float.parseFloat(currItem));
        }
        floatList = currList;
      } catch (Exception exc) {
        return false;
      }

    } else if (booleanList != null) {
      ArrayList<Boolean> currList = new ArrayList<>();
      try {
        for (String currItem: currTxtList){
          currList.add(Boolean.valueOf(currItem));
        }
        booleanList = currList;
      } catch (Exception exc) {
        return false;
      }
    }
    return true;
  }
}
