/*
 * Declares an empty public class whose body holds no members.
 */
package com.zoho.za.ela.mail;

public class Mailer {
}
