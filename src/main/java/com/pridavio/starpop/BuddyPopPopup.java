package com.pridavio.starpop;

/** Opens its own engine page, named after this class. */
public class BuddyPopPopup extends BuddyPopMainActivity {
}
