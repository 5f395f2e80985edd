/*
 * Int codes for a payee account: one-time is 1 and recurring is 2, so the unset value 0 matches
 * neither.
 */
package com.brirorix.instateam.model;

public interface PayeeAccountType {

    int ONE_TIME = 1;
    int RECURRING = 2;
}
