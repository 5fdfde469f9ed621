/*
 * Keeps the base URLs and the path and action segments used for network requests in one singleton.
 * The base URLs are vars, so a runtime assignment changes what every later reader sees, while the
 * path and action names are fixed vals.
 */
package com.rallerix.timetracker.api

object ApiConstant {
    /**
     * The upload and detect bases end in a slash, so relative endpoint names such as those in
     * ApiService resolve beneath them instead of replacing their last segment.
     */
    var URL_UPLOAD: String = "https://company.example/mobile_app/timetracker/"
    var URL_DETECT: String = "https://company.example/mobile_app/timetracker/API/"
    var URL_IDENTIFY: String = "https://company.example/accountspckg/en/"
    var URL_IDENTIFY_PARKIN: String = "https://client-two.example/en/"
    var URL_IDENTIFY_NICE: String = "https://client-one.example/en/"
    var URL_IDENTIFY_SIDS: String = "https://client-three.example/en/"
    var IMAGE_URL: String = "https://company.example/mobile_app/timetracker/API/uploads/images/"
    /**
     * Unlike the other image bases, this one is only a host with no path or trailing slash, so any
     * appended value must bring its own leading path.
     */
    var IMAGE_PROF_URL: String = "https://company.example"
    var IMAGE_PROF_URL_PARKIN: String = "https://client-two.example/framework/uploads/images/employee/0/"
    var IMAGE_PROF_URL_NICE: String = "https://client-one.example/framework/uploads/images/employee/0/"
    var IMAGE_PROF_URL_SIDS: String = "https://client-three.example/framework/uploads/images/employee/0/"

    var IMAGE_URL_DUMMY: String = "https://profile-images.example/dummy_profile.jpg"


    // paths
    val PATH_ACCOUNTS: String = "accounts"
    /**
     * Each segment holds no slash, so it fits the single-segment path or action slots of
     * ApiService.sendRequestTo.
     */
    val PATH_TREES: String = "trees"
    val PATH_CHECKLIST: String = "checklist"
    val PATH_LOGIN: String = "login"
    val PATH_JOB: String = "job"
    val PATH_REPORT: String = "save_report"



    // actions
    val ACT_FIND_SIMILAR_FACE: String = "find_similar_face"
    val ACT_EMAIL_REPORTING: String = "email_reporting"
    val ACT_TIMETRACKER_ACTION: String = "timetracker_action"
    val ACT_TIMESTAMP: String = "timestamp"
}
