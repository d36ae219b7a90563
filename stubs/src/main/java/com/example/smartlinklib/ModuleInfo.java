// Stand-in for HF's SmartLink library's ModuleInfo (com.example.smartlinklib), which no registry
// serves: the module found by SmartLinkManipulator. HfLinkManipulator reads none of its members.
package com.example.smartlinklib;

public class ModuleInfo {
}
