/*
 * Empty class; it holds no data and defines no behavior of its own.
 */
package com.renmetix.xforce.Notifications;

public class XFEndApplication {
}
