/*
 * Stand-in for the sign-in and payment SDK (not served by any registry): when the game reports its role.
 */
package com.zenvono.pay.inter;

public enum RoleType {
    ENTER_GAME
}
