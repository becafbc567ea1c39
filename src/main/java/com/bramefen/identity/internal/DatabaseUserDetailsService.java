/*
 * Feeds Spring Security a user looked up in the database. The username is normalised to lower case
 * before the lookup, and the account's role, password hash and active flag are mapped onto a
 * Spring UserDetails. An unknown name raises UsernameNotFoundException, the signal Spring Security
 * expects.
 */
package com.bramefen.identity.internal;

import java.util.Locale;

import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DatabaseUserDetailsService implements UserDetailsService {

    private final UserAccountRepository users;

    public DatabaseUserDetailsService(UserAccountRepository users) {
        this.users = users;
    }

    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) {
        // Trimming and lower-casing with Locale.ROOT turns " Alice " into "alice". A lookup can
        // therefore match only accounts stored under a lower-case username.
        UserAccount account = users.findByUsername(username.trim().toLowerCase(Locale.ROOT))
                .orElseThrow(() -> new UsernameNotFoundException(username));
        // The builder's roles() adds the "ROLE_" prefix to the enum name, so a role named ADMIN
        // becomes the authority ROLE_ADMIN.
        return User.withUsername(account.getUsername())
                .password(account.getPasswordHash())
                .roles(account.getRole().name())
                // Inactive accounts are disabled; AuthService checks this on its own as well.
                .disabled(!account.isActive())
                .build();
    }
}
