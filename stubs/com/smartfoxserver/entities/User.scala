// Stand-in for the host server's user.
package com.smartfoxserver.entities

class User
