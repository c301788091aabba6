/*
 * Holds token, lookId and region strings, each empty until assigned.
 */
package com.soltavo.you.models

class BranchLinkData
{
    var token : String = ""
    var lookId : String = ""
    var region : String = ""
}
