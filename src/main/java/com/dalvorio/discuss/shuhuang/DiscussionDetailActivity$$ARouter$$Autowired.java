/*
 * Copies the route parameters from the launching Intent into a DiscussionDetailActivity when
 * ARouter injects it. String extras replace the fields outright, while int extras fall back to the
 * field's current value.
 */
package com.dalvorio.discuss.shuhuang;

import com.alibaba.android.arouter.facade.service.SerializationService;
import com.alibaba.android.arouter.facade.template.ISyringe;
import com.alibaba.android.arouter.launcher.ARouter;

public class DiscussionDetailActivity$$ARouter$$Autowired implements ISyringe {
  private SerializationService serializationService;

  @Override
  public void inject(Object target) {
    serializationService = ARouter.getInstance().navigation(SerializationService.class);
    DiscussionDetailActivity substitute = (DiscussionDetailActivity)target;
    substitute.dataId = substitute.getIntent().getStringExtra("dataId");
    substitute.blUid = substitute.getIntent().getStringExtra("blUid");
    // Passing the current field as the default means a missing extra leaves dataType as it was (0
    // for an int field never assigned), and the same holds for dataCate and action.
    substitute.dataType = substitute.getIntent().getIntExtra("dataType", substitute.dataType);
    substitute.dataCate = substitute.getIntent().getIntExtra("dataCate", substitute.dataCate);
    substitute.action = substitute.getIntent().getIntExtra("action", substitute.action);
  }
}
