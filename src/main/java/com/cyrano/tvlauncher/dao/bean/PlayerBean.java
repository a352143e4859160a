/*
 * Declares an empty bean class with no fields, methods or behaviour.
 */
package com.cyrano.tvlauncher.dao.bean;

public class PlayerBean {
}
