/*
 * Maps rows of the table "test" to fields through xUtils annotations and exposes them through
 * plain accessors. DbTestActivity saves, renames, deletes and lists rows of this type.
 */
package com.calrorel.ble.test;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "test")
public class TestUser {
    @Column(name = "testname")
    String testname;
    @Column(name = "testpass")
    String testpass;
    /**
     * The Java field is named age but its column is testage, which is the name the update where
     * clause has to use.
     */
    @Column(name = "testage")
    int age;
    @Column(name = "testsex")
    String testsex;
    /**
     * Generated on insert, so new objects can leave it at 0.
     */
    @Column(name = "id",isId = true,autoGen = true)
    int id;
    /**
     * The net column is stored and has accessors but is not part of toString.
     */
    @Column(name = "net")
    int net;
    public String getTestname() {
        return testname;
    }
    public void setTestname(String testname) {
        this.testname = testname;
    }
    public String getTestpass() {
        return testpass;
    }
    public void setTestpass(String testpass) {
        this.testpass = testpass;
    }
    public int getAge() {
        return age;
    }
    public void setAge(int age) {
        this.age = age;
    }
    public String getTestsex() {
        return testsex;
    }
    public void setTestsex(String testsex) {
        this.testsex = testsex;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNet() {
        return net;
    }

    public void setNet(int net) {
        this.net = net;
    }

    /**
     * Prints name, password, age, sex and id, in that order.
     */
    @Override
    public String toString() {
        return "TestUser{" +
                "testname='" + testname + '\'' +
                ", testpass='" + testpass + '\'' +
                ", age=" + age +
                ", testsex='" + testsex + '\'' +
                ", id=" + id +
                '}';
    }
}
