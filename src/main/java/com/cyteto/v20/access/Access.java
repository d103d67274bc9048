package com.cyteto.v20.access;

/**
 * Marks the classes that take part in deciding or describing access to documents and fields.
 * <p>
 * Access levels are bytes from 0 to 5: 0 "Access denied", 1 "Existence", 2 "Read", 3 "Write",
 * 4 "Full" and 5 "All rights" (see {@link AccessManager#getAccessName(byte)}).
 * <p>
 * Relations of a user to a document are bytes as well: -1 unevaluated, 1 static access rights,
 * 2 no access rights, 3 owner, 4 relative, 5 friend, 6 general relative, 7 general friend,
 * 8 server rule, 9 application rule and 11 other (see {@link AccessInfo#reasonName(byte)}).
 */
public interface Access {

}
