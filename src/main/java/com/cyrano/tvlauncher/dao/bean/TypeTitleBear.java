/*
 * One channel category (or province) tab: its English key type_en and display name type_name, as
 * Gson fills them from the server's category list; type marks entries built in code.
 */
package com.cyrano.tvlauncher.dao.bean;

public class TypeTitleBear {
    /** 分类英文标识 */
    private String type_en;
    /** 分类名称 */
    private String type_name;
    /** 分类类型 */
    private int type;

    public TypeTitleBear() {
    }

    public TypeTitleBear(String type_en, String type_name, int type) {
        this.type_en = type_en;
        this.type_name = type_name;
        this.type = type;
    }

    public String getType_en() {
        return type_en;
    }

    public String getType_name() {
        return type_name;
    }
}
