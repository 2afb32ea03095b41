// Stand-in for the framework's request security provider (com.adventnet.iam.security.DefaultSecurityProvider): the base of the program's SecurityProvider.
package com.adventnet.iam.security;

public abstract class DefaultSecurityProvider {
}
